/*
 * A start and stop contract. Base synchronizes both on the instance, so a doStart and a doStop on
 * one object never overlap.
 */
package com.d3x.core.util;

/**
 * A component that can be started and stopped.
 */
public interface LifeCycle {

	void start();

	void stop();

	abstract class Base implements LifeCycle {

		@Override
		public synchronized void start() {
			doStart();
		}

		@Override
		public synchronized void stop() {
			doStop();
		}

		protected abstract void doStart() throws RuntimeException;

		protected abstract void doStop() throws RuntimeException;
	}
}
