/*
 * Keeps twelve values, held in static fields of com.igexin.a.b.g, in a SQLite table named runtime,
 * with one row per id from 1 to 12. It also mirrors the session and the device id into the files
 * at g.T and g.U. b(SQLiteDatabase) loads the rows into the fields, then fills a zero session from
 * the g.T file, a missing device id from the g.U file and a missing register id with a generated
 * one. c(SQLiteDatabase) writes every row, while each long-taking setter changes one field and
 * hands a task (h to m) to com.igexin.b.a.b.d.c() that rewrites only its row.
 */
package com.igexin.a.b.d;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class f implements a {
	private static final String a_3 = com.igexin.a.a.h.a;
	private static f b_3 = null;

	private f() {
		c = new HashMap();
	}

	/**
	 * Creates the single instance on the first call and returns it afterwards; tasks h to m reach
	 * the class this way.
	 */
	public static f a() {
		if (b_3 == null)
			b_3 = new f();
		return b_3;
	}

	private Map c;

	/**
	 * Writes one runtime row with SQLiteDatabase.replace, which inserts the row or, on a
	 * constraint conflict, replaces the clashing row.
	 */
	void a(SQLiteDatabase sqlitedatabase, int id, String name, String value) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("id", Integer.valueOf(id));
		contentvalues.put("name", name);
		contentvalues.put("value", value);
		sqlitedatabase.replace("runtime", null, contentvalues);
	}

	void a(SQLiteDatabase sqlitedatabase, int id, String name, byte[] value) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("id", Integer.valueOf(id));
		contentvalues.put("name", name);
		contentvalues.put("value", value);
		sqlitedatabase.replace("runtime", null, contentvalues);
	}

	/**
	 * Rewrites the g.T file, which is truncated when opened, with what com.igexin.b.a.a.a.b
	 * returns for the text below and g.C. Every exception is swallowed, so a failure can leave the
	 * file empty.
	 */
	final void d() {
		FileOutputStream fos = null;
		try {
			File file = new File(com.igexin.a.b.g.T);
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(com.igexin.a.b.g.T);
			String encodeVersion = "v01";
			encodeVersion += com.igexin.a.b.g.y;
			// For session 42 the text is "v01", then g.y, then "42|", then g.c; e() later parses
			// the digits before the bar.
			fos.write(com.igexin.b.a.a.a.b((encodeVersion + String.valueOf(com.igexin.a.b.g.s) + "|" + com.igexin.a.b.g.c).getBytes(), com.igexin.a.b.g.C));
		} catch (Exception e) {
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Reads the whole g.T file, passes it with g.C to com.igexin.b.a.a.a.a, strips the prefix and
	 * parses the session. Returns 0 when the file is missing, no prefix matches, the text is too
	 * short or parsing fails.
	 */
	private long e() {
		long session = 0;
		FileInputStream fis = null;
		File file = new File(com.igexin.a.b.g.T);
		if (file.exists()) {
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream bos = null;
			try {
				fis = new FileInputStream(com.igexin.a.b.g.T);
				bos = new ByteArrayOutputStream();
				int i = 0;
				do {
					i = fis.read(buffer);
					if (i == -1)
						break;
					bos.write(buffer, 0, i);
				} while (true);
				session = 0L;
				byte data[] = bos.toByteArray();
				String text = null;
				String decrypted = new String(com.igexin.b.a.a.a.a(data, com.igexin.a.b.g.C));
				if (decrypted != null) {
					String prefix = "v01" + com.igexin.a.b.g.y;
					// If the text contains "null" and its first 7 characters equal the prefix, the
					// body starts at 7; otherwise the first 20 characters are compared and the
					// body starts at 20.
					if((decrypted.indexOf("null")>=0) && prefix.equals(decrypted.substring(0, 7)))
					{
						text = decrypted.substring(7);
					}else if(prefix.equals(decrypted.substring(0, 20))){
						text = decrypted.substring(20);
					}
				}
				if (text != null) {
					int index = text.indexOf("|");
					// Only the part before the first bar is parsed: "42|abc" and "42" both give
					// 42, and a parsed 0 keeps the default 0.
					long parsed = Long.parseLong(index < 0 ? text : text.substring(0, index));
					if (parsed != 0L)
						session = parsed;
				}
			} catch (Exception e) {
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (Exception ignored) {
					}
				if (bos != null)
					try {
						bos.close();
					} catch (Exception ignored) {
					}
			}

		}
		return session;
	}

	@Override
	public void a(SQLiteDatabase sqlitedatabase) {
	}

	/**
	 * Unlike the other setters, this one always queues its task and returns true, even when the
	 * session is unchanged.
	 */
	public boolean a(long session) {
		com.igexin.a.b.g.a(session);
		com.igexin.b.a.b.d.c().a(new h(this), false, true);
		return true;
	}

	public void b() {
		com.igexin.b.a.b.d.c().a(new g(this), false, true);
	}

	/**
	 * Writes g.A in the platform default charset; a null g.A leaves the file empty, because
	 * opening it truncates it.
	 */
	final void f() {
		FileOutputStream fos = null;
		try {
			File file = new File(com.igexin.a.b.g.U);
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(com.igexin.a.b.g.U);
			if (com.igexin.a.b.g.A != null)
				fos.write(com.igexin.a.b.g.A.getBytes());
		} catch (Exception e) {
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Returns the g.U file as UTF-8 text, or the empty string when the file is missing or the read
	 * fails, so the result is never null.
	 */
	private String g() {
		String text = "";
		File file = new File(com.igexin.a.b.g.U);
		if (file.exists()) {
			byte buffer[] = new byte[1024];
			FileInputStream fis = null;
			ByteArrayOutputStream bos = null;
			try {
				fis = new FileInputStream(com.igexin.a.b.g.U);
				bos = new ByteArrayOutputStream();
				int i = 0;
				do {
					i = fis.read(buffer);
					if (i == -1)
						break;
					bos.write(buffer, 0, i);
				} while (true);
				byte data[] = bos.toByteArray();
				text = new String(data, "utf-8");
			} catch (Exception e) {
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (Exception ignored) {
					}
				if (bos != null)
					try {
						bos.close();
					} catch (Exception ignored) {
					}
			}
		}
		return text;
	}

	@Override
	public void b(SQLiteDatabase sqlitedatabase) {
		String text = null;
		Cursor cursor = null;
		byte blob[] = null;

		try {
			// Rows come in id order. Id 1 is read as a blob and every other id as a string, and
			// the unused one of the two is cleared on each row.
			cursor = sqlitedatabase.rawQuery("select id, value from runtime order by id", null);
			if (cursor != null)
				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					if (id == 1) {
						blob = cursor.getBlob(1);
						text = null;
					} else {
						blob = null;
						text = cursor.getString(1);
					}
					switch (id) {
					case 1:
						String sessionText = new String(com.igexin.b.a.a.a.a(blob, com.igexin.a.b.g.C));
						long session = 0;
						try{
							// Text "null" gives session 0 through g.a, while a parse failure sets
							// g.s to 0 directly without touching g.u.
							if((sessionText != null) && !sessionText.equals("null"))
								session =Long.parseLong(sessionText);
							else 
								session =0;
							com.igexin.a.b.g.u = com.igexin.b.b.a.a(String.valueOf(session));
							com.igexin.a.b.g.a(session);
						}catch(NumberFormatException ee){
							com.igexin.a.b.g.s = 0;
						}
						break;

					case 2:
						// c() stores a null field as the text "null", which maps back to null
						// here. A SQL NULL cell makes text null instead, so equals throws and the
						// outer catch ends the loop with later ids unread.
						if(text.equals("null"))
							text = null;
						com.igexin.a.b.g.A = text;
						break;

					case 3:
						if(text.equals("null"))
							text = null;
						com.igexin.a.b.g.B = text;
						break;

					case 4:
						// A stored "null" means true; otherwise only "true", in any letter case,
						// gives true.
						if(text.equals("null"))
							com.igexin.a.b.g.m = true;
						else 
							com.igexin.a.b.g.m = Boolean.parseBoolean(text);
						break;

					// Ids 5 to 12 map "null" to 0, and a value Long.parseLong rejects throws to
					// the outer catch, which stops the loop.
					case 5:
						if(text.equals("null"))
							com.igexin.a.b.g.G = 0;
						else 
							com.igexin.a.b.g.G = Long.parseLong(text);
						break;
					case 6:
						if(text.equals("null"))
							com.igexin.a.b.g.H = 0;
						else 
							com.igexin.a.b.g.H = Long.parseLong(text);
						break;
					case 7:
						if(text.equals("null"))
							com.igexin.a.b.g.I = 0;
						else 
							com.igexin.a.b.g.I = Long.parseLong(text);
						break;
					case 8:
						if(text.equals("null"))
							com.igexin.a.b.g.J = 0;
						else 
							com.igexin.a.b.g.J = Long.parseLong(text);
						break;
					case 9:
						if(text.equals("null"))
							com.igexin.a.b.g.N = 0;
						else 
							com.igexin.a.b.g.N = Long.parseLong(text);
						break;
					case 10:
						if(text.equals("null"))
							com.igexin.a.b.g.O = 0;
						else 
							com.igexin.a.b.g.O = Long.parseLong(text);
						break;
					case 11:
						if(text.equals("null"))
							com.igexin.a.b.g.L = 0;
						else 
							com.igexin.a.b.g.L = Long.parseLong(text);
						break;	
					case 12:
						if(text.equals("null"))
							com.igexin.a.b.g.M = 0;
						else 
							com.igexin.a.b.g.M = Long.parseLong(text);
						break;	
					}
				}
		} catch (Exception exception) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// fall back to the session file when the database holds no session
		if (com.igexin.a.b.g.s == 0) {
			long stored = e();
			if (stored != 0) {
				com.igexin.a.b.g.u = com.igexin.b.b.a.a(String.valueOf(stored));
				com.igexin.a.b.g.a(stored);
				// Saves the recovered session as row 1, so the next load finds it in the table.
				a(sqlitedatabase, 1, "session", com.igexin.a.h.b.a(String.valueOf(stored).getBytes()));
			}
		}
		String deviceId = g();
		// Because g() never returns null, a missing file still sets g.A to the empty string when
		// no row supplied a device id.
		if (com.igexin.a.b.g.A == null && deviceId != null) {
			com.igexin.a.b.g.A = deviceId;
			a(sqlitedatabase, 2, "deviceid", String.valueOf(com.igexin.a.b.g.A));
		}
		if (com.igexin.a.b.g.B == null) {
			// Built from "A-", g.v, "-" and the current time in milliseconds, then saved as row 3.
			com.igexin.a.b.g.B = "A-" + com.igexin.a.b.g.v + "-" + System.currentTimeMillis();
			a(sqlitedatabase, 3, "registerid", String.valueOf(com.igexin.a.b.g.B));
		}

	}

	/**
	 * Sets g.N and queues task i for row 9 only when the value changes, and returns whether a
	 * write was queued. c, d, e and f below do the same for rows 12, 10, 7 and 11.
	 */
	public boolean b(long time) {
		if (com.igexin.a.b.g.N != time) {
			com.igexin.a.b.g.N = time;
			com.igexin.b.a.b.d.c().a(new i(this), false, true);
			return true;
		} else {
			return false;
		}
	}

	public Map c() {
		return c;
	}

	/**
	 * Writes all twelve rows. String.valueOf turns null fields into the text "null", which
	 * b(SQLiteDatabase) maps back, and row 1 holds what com.igexin.b.a.a.a.b gives for g.s and
	 * g.C.
	 */
	@Override
	public void c(SQLiteDatabase sqlitedatabase) {
		a(sqlitedatabase, 1, "session", com.igexin.b.a.a.a.b(String.valueOf(com.igexin.a.b.g.s).getBytes(), com.igexin.a.b.g.C));
		a(sqlitedatabase, 4, "isFirstInit", String.valueOf(com.igexin.a.b.g.m));
		a(sqlitedatabase, 2, "deviceid", String.valueOf(com.igexin.a.b.g.A));
		a(sqlitedatabase, 8, "lastUploadAppsTime", String.valueOf(com.igexin.a.b.g.J));
		a(sqlitedatabase, 7, "lastUpdateCAPermissionTime", String.valueOf(com.igexin.a.b.g.I));
		a(sqlitedatabase, 6, "lastAddphoneinfoTime", String.valueOf(com.igexin.a.b.g.H));
		a(sqlitedatabase, 9, "lastOfflineTime", String.valueOf(com.igexin.a.b.g.N));
		a(sqlitedatabase, 10, "lastChange2BackupTime", String.valueOf(com.igexin.a.b.g.O));
		a(sqlitedatabase, 5, "lastBindAppTime", String.valueOf(com.igexin.a.b.g.G));
		a(sqlitedatabase, 3, "registerid", String.valueOf(com.igexin.a.b.g.B));
		a(sqlitedatabase, 11, "lastGetSdkConfigTime", String.valueOf(com.igexin.a.b.g.L));
		a(sqlitedatabase, 12, "lastUploadBITime", String.valueOf(com.igexin.a.b.g.M));
	}

	public boolean c(long time) {
		if (com.igexin.a.b.g.M != time) {
			com.igexin.a.b.g.M = time;
			com.igexin.b.a.b.d.c().a(new j(this), false, true);
			return true;
		} else {
			return false;
		}
	}

	public boolean d(long time) {
		if (com.igexin.a.b.g.O != time) {
			com.igexin.a.b.g.O = time;
			com.igexin.b.a.b.d.c().a(new k(this), false, true);
			return true;
		} else {
			return false;
		}
	}
	public boolean e(long time) {
		if (com.igexin.a.b.g.I != time) {
			com.igexin.a.b.g.I = time;
			com.igexin.b.a.b.d.c().a(new l(this), false, true);
			return true;
		} else {
			return false;
		}
	}
	public boolean f(long time) {
		if (com.igexin.a.b.g.L != time) {
			com.igexin.a.b.g.L = time;
			com.igexin.b.a.b.d.c().a(new m(this), false, true);
			return true;
		} else {
			return false;
		}
	}

}
