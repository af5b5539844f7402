package com.hg.framework.googlebilling;

public final class R {
}
