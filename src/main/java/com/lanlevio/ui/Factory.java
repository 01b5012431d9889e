/*
 * Supplies a value of type T through one no-argument method.
 */
package com.lanlevio.ui;

public interface Factory<T>
{
 T create();
}
