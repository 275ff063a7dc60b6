/*
 * Task queued by f.a(long): writes session row 1 through the inherited c, then calls f.d().
 */
package com.igexin.a.b.d;

class h extends com.igexin.a.c.d {
	final f a;

	h(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 1, "session", com.igexin.a.h.b.a(String.valueOf(com.igexin.a.b.g.s).getBytes()));
		a.d();
	}
}
