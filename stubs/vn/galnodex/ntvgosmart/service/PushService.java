package vn.galnodex.ntvgosmart.service;

import android.content.Context;

/**
 * Stand-in for the push messaging service, which can't be had here: MainActivity starts it, and
 * it registers with nothing, so no push message ever arrives.
 */
public class PushService {

    public PushService(Context context) {
    }

    public void start(String token) {
    }
}
