// Stand-in for com.devbrackets.android.exomedia.listener.OnPreparedListener of ExoMedia (not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {

    void onPrepared();
}
