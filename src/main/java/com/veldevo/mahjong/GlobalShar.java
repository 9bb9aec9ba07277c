/*
 * Holds one process-wide URL string behind static setURL and getURL; each call goes through a
 * lazily created instance.
 */
package com.veldevo.mahjong;

public class GlobalShar {

	private static GlobalShar instance;
	private GlobalShar(){ m_strURL = "";}
	private static GlobalShar get(){
		if (instance == null)
			instance = new GlobalShar();
		return instance;
	}

	public static void	setURL(String strURL){ get()._setURL(strURL); }
	public static String	getURL(){ return get()._getURL(); }

	/**
	 * Static, so the instance itself carries no state.
	 */
	private static String	m_strURL;

	private void	_setURL(String strURL){ m_strURL = strURL; }
	private String	_getURL(){ return m_strURL; }

}
