/*
 * Task queued by f.f(long): writes g.L as text into row 11.
 */
package com.igexin.a.b.d;

class m extends com.igexin.a.c.d {
	final f a;

	m(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 11, "lastGetSdkConfigTime", String.valueOf(com.igexin.a.b.g.L));
	}
}
