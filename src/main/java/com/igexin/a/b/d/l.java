/*
 * Task queued by f.e(long): writes g.I as text into row 7.
 */
package com.igexin.a.b.d;

class l extends com.igexin.a.c.d {
	final f a;

	l(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 7, "lastUpdateCAPermissionTime", String.valueOf(com.igexin.a.b.g.I));
	}
}
