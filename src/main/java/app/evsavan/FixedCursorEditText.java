package app.evsavan;

import android.content.Context;
import android.widget.EditText;

/** An EditText whose cursor stands at the end of the text after setText. */
class FixedCursorEditText extends EditText {

    FixedCursorEditText(Context c) {
        super(c);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Called from the TextView constructor too, before the text exists.
        if (getText() != null) setSelection(getText().length());
    }
}
