// Stand-in for com.devbrackets.android.exomedia.listener.OnErrorListener of ExoMedia (not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {

    boolean onError();
}
