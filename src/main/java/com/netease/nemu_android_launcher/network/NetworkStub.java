/*
 * Empty package-private class with no fields or methods.
 */
package com.netease.nemu_android_launcher.network;

class NetworkStub {
}
