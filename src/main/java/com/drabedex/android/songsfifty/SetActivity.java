/*
 * An activity that adds nothing to AbsCommonActivity.
 */
package com.drabedex.android.songsfifty;

public class SetActivity extends AbsCommonActivity {
}
