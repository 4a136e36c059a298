/*
 * Keeps a released flag behind an abstract base whose only implementation comes from the static
 * factory; after b(true), every call to c() throws IllegalStateException.
 */
package com.bumptech.glide.s.j;

import androidx.annotation.NonNull;

// Tracks whether an object has been released and rejects use after release.
public abstract class b_2 {
	private static final boolean DEBUG = false;

	public abstract void c();
	abstract void b(boolean released);

	private b_2() {}

	@NonNull
	public static b_2 a() {
		return new b_3();
	}

	private static class b_3 extends b_2 {
		/**
		 * Volatile, so a release set through b on one thread is seen by c on another.
		 */
		private volatile boolean a;

		b_3() {}

		@Override
		public void b(boolean released) {
			this.a = released;
		}

		@Override
		public void c() {
			if (a) {
				throw new IllegalStateException("Already released");
			}
		}
	}
}
