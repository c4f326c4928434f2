package com.ralrivex.library.diglett.layer
