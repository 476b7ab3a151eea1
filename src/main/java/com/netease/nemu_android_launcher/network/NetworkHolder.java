package com.netease.nemu_android_launcher.network;

class NetworkHolder {
    // Created on first access, after RequestManager.getInstance has set appContext.
    final static RequestManager instance = new RequestManager(RequestManager.appContext);
}
