// Stand-in for com.devbrackets.android.exomedia.listener.OnSeekCompletionListener of ExoMedia (not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnSeekCompletionListener {

    void onSeekComplete();
}
