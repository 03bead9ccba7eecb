package com.velteno.mantraallgod;

import android.os.Binder;

/** The binder a local service returns from onBind; clients get the service itself from it. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
