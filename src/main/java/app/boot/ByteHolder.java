/*
 * Mutable holder whose bytes field callers fill or replace directly.
 */
package app.boot;

class ByteHolder {
    byte[] bytes;
}
