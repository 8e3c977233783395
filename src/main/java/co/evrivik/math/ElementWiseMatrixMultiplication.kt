package co.evrivik.math

/**
 * This annotation indicates that a method performs element-wise matrix multiplication on two matrices,
 * instead of conventional matrix multiplication.
 * Element-wise multiplication is performed by multiplying corresponding elements of two matrices.
 * Conventional matrix multiplication is done by taking the dot product of one matrix's rows with the other matrix's columns.
 */
annotation class ElementWiseMatrixMultiplication
