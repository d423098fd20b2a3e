/*
 * Holds the per-account fields kept alongside the BmobUser base fields: a pwd string, a buyDate
 * string, a device imei, and login, vip and oldVip flags, each with a plain getter and setter. The
 * flags default to false and the strings to null until set.
 */
package com.selbeto.randtone.mode;

import cn.bmob.v3.BmobUser;

public class User extends BmobUser{
	private static final long serialVersionUID = 1L;
	private String pwd;
	private String buyDate;
	private String imei;
	private boolean login;
	private boolean vip;
	private boolean oldVip;
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getBuyDate() {
		return buyDate;
	}
	public void setBuyDate(String buyDate) {
		this.buyDate = buyDate;
	}
	public boolean isVip() {
		return vip;
	}
	public void setVip(boolean vip) {
		this.vip = vip;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public boolean isLogin() {
		return login;
	}
	public void setLogin(boolean login) {
		this.login = login;
	}
	public boolean isOldVip() {
		return oldVip;
	}
	public void setOldVip(boolean oldVip) {
		this.oldVip = oldVip;
	}
	
}
