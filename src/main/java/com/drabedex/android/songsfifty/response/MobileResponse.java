/*
 * Declares no members, so it carries only what ObjectResponse provides.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

public class MobileResponse extends ObjectResponse {
}
