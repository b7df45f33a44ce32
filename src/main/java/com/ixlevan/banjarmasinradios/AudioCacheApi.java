package com.ixlevan.banjarmasinradios;

// What AudioCacheService offers a bound client; the screens only keep it in a field.
public interface AudioCacheApi
{
}
