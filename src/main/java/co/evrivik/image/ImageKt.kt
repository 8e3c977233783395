package co.evrivik.image
