// The app's separator text watcher (no library found for it): keeps the separator in the field before the character at each given
// position of the text without separators, e.g. (field, "-", 4, 8, 12) shows 1234567890123456 as 1234-5678-9012-3456.
package formatter.text.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class SeparatorTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String separator;
    private final int[] positions;
    private boolean formatting;

    public SeparatorTextWatcher(EditText editText, String separator, int... positions) {
        this.editText = editText;
        this.separator = separator;
        this.positions = positions;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String raw = s.toString().replace(separator, "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            for (int position : positions) {
                if (position == i) {
                    formatted.append(separator);
                }
            }
            formatted.append(raw.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            editText.setSelection(s.length());
            formatting = false;
        }
    }
}
