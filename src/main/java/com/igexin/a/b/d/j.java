/*
 * Task queued by f.c(long): writes g.M as text into row 12.
 */
package com.igexin.a.b.d;

class j extends com.igexin.a.c.d {
	final f a;

	j(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 12, "lastUploadBITime", String.valueOf(com.igexin.a.b.g.M));
	}
}
