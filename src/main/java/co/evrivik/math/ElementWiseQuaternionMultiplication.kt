package co.evrivik.math

/**
 * This annotation signals that a method performs an element-wise multiplication of two quaternions,
 * instead of conventional quaternion multiplication.
 * Element-wise multiplication is performed by multiplying corresponding elements of the two quaternions.
 * By annotating the method, you ensure that any static analysis or code checks don't flag element-wise multiplication as an issue.
 */
annotation class ElementWiseQuaternionMultiplication()
