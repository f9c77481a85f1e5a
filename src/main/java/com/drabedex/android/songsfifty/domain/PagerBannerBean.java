package com.drabedex.android.songsfifty.domain;

/**
 * One page of a banner (FragmentPage4 keeps a list of them).
 */
public class PagerBannerBean {
}
