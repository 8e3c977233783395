package co.evrivik.tracker
