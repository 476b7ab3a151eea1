/*
 * Declares an empty package-private class that has no members.
 */
package com.netease.nemu_android_launcher.utils;

class ReservedStub {
}
