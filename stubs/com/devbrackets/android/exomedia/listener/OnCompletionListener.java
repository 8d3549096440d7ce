// Stand-in for com.devbrackets.android.exomedia.listener.OnCompletionListener of ExoMedia (not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {

    void onCompletion();
}
