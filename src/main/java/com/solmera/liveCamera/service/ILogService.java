/*
 * Calls a bound client makes to pause or resume one device's alarm handling by id and to reload
 * the language.
 */
package com.solmera.liveCamera.service;

public interface ILogService{
	public void suspendById(long id);
	public void resumeById(long id);
	public void reloadLang();
}
