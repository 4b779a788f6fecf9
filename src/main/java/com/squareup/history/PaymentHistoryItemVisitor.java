/*
 * One visit method per concrete history item type, for double dispatch through accept.
 */
package com.squareup.history;

public interface PaymentHistoryItemVisitor {
  void visit(CardItem item);
  void visit(CashItem item);
  void visit(TransferItem item);
  void visit(TabItem item);
  void visit(RedemptionItem item);
  void visit(AdjustmentItem item);
  void visit(UnknownItem item);
}
