/*
 * Common base for agent tasks that compute one result as a Callable.
 */
package com.jaltenix.httpsagent.concurrent;

import java.util.concurrent.Callable;

public abstract class AbstractCall<T> implements Callable<T> {
}
