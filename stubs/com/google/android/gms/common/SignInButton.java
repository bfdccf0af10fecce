// Stand-in for Google sign-in's SignInButton (a sign-in service, not rebuilt): a plain labelled button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }

    /**
     * Ignored here, unlike the real button.
     */
    public void setSize(int size) {
    }
}
