/*
 * Builds one merchant's visit-history screen when the fragment creates its view. It reads the
 * merchant from the argument bundle and passes it to a MerchantVisitHistory view, together with
 * the injected workflow, payment service, visit-history bitmap cache and a receipt row builder
 * bound to the hosting activity.
 */
package com.squareup.cardcase.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.MerchantVisitHistory;
import com.squareup.fragment.SquareFragment;
import com.squareup.server.User;
import com.squareup.server.payment.PaymentService;
import com.squareup.ui.CoreWorkflow;

public class VisitsHistoryFragment extends SquareFragment {

  @Inject private CoreWorkflow workflow;
  @Inject private PaymentService paymentService;
  @Inject private CardCaseBitmaps bitmaps;

  public VisitsHistoryFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments holding a serializable User under this key must be set before the view is created,
    // since getArguments() returns null otherwise.
    User merchant = (User) getArguments().getSerializable("com.squareup.cardcase.ui.MERCHANT");
    return new MerchantVisitHistory(getActivity(), merchant, workflow, paymentService,
        bitmaps.getVisitHistoryItemCache(),
        new MerchantVisitHistory.MerchantSpecificReceiptRowBuilder(getActivity()));
  }
}
