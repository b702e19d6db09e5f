// A stand-in for StyleableToast for running here: shows the text as a plain android.widget.Toast;
// the icon and colours are accepted but not drawn.
package com.muddzdev.styleabletoast;

import android.content.Context;
import android.widget.Toast;

public class StyleableToast {

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder iconStart(int iconId) {
            return this;
        }

        public Builder textColor(int textColor) {
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            return this;
        }

        public void show() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
