/*
 * Drives SquareEditor fields through onKeyDown only, one key-down per typed character, to check
 * how ExpirationDateFilter and PostalFilter reshape input. Each test compares the shown text,
 * getText, with getValue, which drops the formatting characters. It also checks which keys the
 * filter refuses.
 */
package com.squareup.widgets.card;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.squareup.widgets.SquareEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The filters on editors as CardEditorView sets them, fed key by key. */
@RunWith(RobolectricTestRunner.class)
public class CardFieldFiltersTest {
  @Test public void expirationDateIsFormattedAsMonthSlashYear() {
    SquareEditor field = editor(new ExpirationDateFilter());
    type(field, "1");
    assertEquals("1", field.getText());
    type(field, "2");
    // Once the second month digit arrives, the filter inserts the slash itself.
    assertEquals("12/", field.getText());
    type(field, "/a259");
    // Of "/a259", only the 2 and 5 end up in the text: the letter is dropped, and the 9 finds no
    // room after a two-digit year.
    assertEquals("12/25", field.getText());
    // The value leaves out the slash the filter inserted.
    assertEquals("1225", field.getValue());

    delete(field);
    // These two deletes remove the year digits 5 and 2 and leave the slash.
    delete(field);
    assertEquals("12/", field.getText());
    // Deleting the slash takes the month digit before it too.
    delete(field);
    assertEquals("1", field.getText());
  }

  @Test public void postalCodeKeepsFiveDigits() {
    SquareEditor field = editor(new PostalFilter());
    type(field, "94-1a07 12");
    // The digits in the input are 9, 4, 1, 0, 7, 1 and 2. Dashes, letters and spaces are dropped,
    // and only the first five digits are kept.
    assertEquals("94107", field.getText());
    assertEquals("94107", field.getValue());
  }

  private static SquareEditor editor(SquareEditor.TextFilter filter) {
    SquareEditor field = new SquareEditor(RuntimeEnvironment.getApplication());
    field.setFilter(filter);
    return field;
  }

  private static void type(SquareEditor field, String keys) {
    // The key map turns each character into a sequence of key events, which can include modifier
    // presses.
    KeyEvent[] events =
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray());
    for (KeyEvent event : events) {
      // Only non-modifier key-downs are passed on, and no key-up is sent, because the editor is
      // exercised through onKeyDown alone.
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && !KeyEvent.isModifierKey(event.getKeyCode())) {
        field.onKeyDown(event.getKeyCode(), event);
      }
    }
  }

  private static void delete(SquareEditor field) {
    // A backspace is sent as a single KEYCODE_DEL key-down.
    field.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
  }
}
