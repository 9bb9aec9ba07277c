// Stand-in for the maker's sign-in service BsTableGamesAuth3 (not available here). Its own setting
// is the Java system property mahjong.account: the signed-in account's UID, empty or absent for a
// guest. It is read on each call; setAccount sets it. The carrier is the one set on BsHttp.
package com.veldevo.BsSDK;

public class BsTableGamesAuth3 {

	public static final String ACCOUNT_PROPERTY = "mahjong.account";

	private static final BsTableGamesAuth3 sInstance = new BsTableGamesAuth3();

	public static BsTableGamesAuth3 get() {
		return sInstance;
	}

	public static void setAccount(String uid) {
		System.setProperty(ACCOUNT_PROPERTY, uid == null ? "" : uid);
	}

	public String getUID() {
		return System.getProperty(ACCOUNT_PROPERTY, "");
	}

	public String getUserID() {
		return getUID();
	}

	public int getCarrierID() {
		return BsHttp.get().mCarrierId;
	}
}
