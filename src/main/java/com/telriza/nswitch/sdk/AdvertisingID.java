package com.telriza.nswitch.sdk;

public class AdvertisingID {
}
