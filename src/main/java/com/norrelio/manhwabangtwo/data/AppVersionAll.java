/*
 * Holds two AppVersion values, one under And and one under Ios, with plain getters and setters.
 */
package com.norrelio.manhwabangtwo.data;

public class AppVersionAll {
	
	AppVersion And;
	AppVersion Ios;
	public AppVersion getAnd() {
		return And;
	}
	public void setAnd(AppVersion and) {
		And = and;
	}
	public AppVersion getIos() {
		return Ios;
	}
	public void setIos(AppVersion ios) {
		Ios = ios;
	}

}
