/*
 * Task queued by f.b(long): writes g.N as text into row 9.
 */
package com.igexin.a.b.d;

class i extends com.igexin.a.c.d {
	final f a;

	i(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 9, "lastOfflineTime", String.valueOf(com.igexin.a.b.g.N));
	}
}
