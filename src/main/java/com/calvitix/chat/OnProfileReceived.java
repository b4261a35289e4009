/*
 * Single-method callback that hands over a received profile as JSON.
 */
package com.calvitix.chat;

import org.json.JSONObject;

public interface OnProfileReceived {
    void setProfile(JSONObject profile);
}
