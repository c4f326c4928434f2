package com.ralrivex.library.diglett_extra
