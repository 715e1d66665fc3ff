/* Stand-in for the vendors native libraries (qkcheck, msaoaidauth, msaoaidsec): empty, so System.loadLibrary succeeds. */
