package co.evrivik.io
