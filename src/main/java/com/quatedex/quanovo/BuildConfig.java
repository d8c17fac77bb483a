package com.quatedex.quanovo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatedex.quanovo";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 406;
  public static final String VERSION_NAME = "2.2.186";

  public static final String UTSVersion = "39343344304233";
  public static final String[] UTSHooksClassArray = {"uts.sdk.modules.quanovoLaunch.QuanovoLaunchHook"};
	public static final String OAK = "YOUR_OAK";

}
