// Stand-in for the weibo SDK helper com.mzba.peng.ConfigHelper: the signed-in Sina account that util/Tools reads.
package com.mzba.peng;

public class ConfigHelper {

    /** The Sina account; its token stays null while no one has signed in. */
    public static final UserInfo USERINFO_SINA = new UserInfo();

    public static class UserInfo {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
