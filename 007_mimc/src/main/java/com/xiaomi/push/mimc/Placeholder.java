package com.xiaomi.push.mimc;

class Placeholder {
}
