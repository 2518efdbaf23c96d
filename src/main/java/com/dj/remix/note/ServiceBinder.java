package com.dj.remix.note;

import android.os.Binder;

/** Binder that hands the bound service to its client. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
