package com.ralrivex.library.diglett
