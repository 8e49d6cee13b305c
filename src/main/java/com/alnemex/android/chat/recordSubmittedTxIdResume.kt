package com.alnemex.android.chat
