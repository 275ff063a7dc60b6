/*
 * Task queued by f.d(long): writes g.O as text into row 10.
 */
package com.igexin.a.b.d;

class k extends com.igexin.a.c.d {
	final f a;

	k(f runtimestore) {
		super();
		a = runtimestore;
	}

	@Override
	public void a() {
		f.a().a(c, 10, "lastChange2BackupTime", String.valueOf(com.igexin.a.b.g.O));
	}
}
