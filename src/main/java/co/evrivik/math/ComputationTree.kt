/*
 * Lazily evaluates a keyed tree in which each node computes from its parent's value and the shared
 * context. Nodes under rootKey receive rootValue directly. Values are cached per tree, and updated
 * builds a new tree that recomputes everything.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import co.evrivik.logging.Logger
import co.evrivik.logging.error

class ComputationTree<K, V: Any, C>(val rootKey: K, val rootValue: V, val context: C, private val nodes: Iterable<Node<K, V, in C>>) {


    /**
     * When the parent is missing, the error is logged and rootValue is returned without applying
     * the node's computation.
     */
    private fun compute(node: Node<K, V, in C>): V = (values[node.parentKey]?.value?.let {
        node.computation(it, context)
    } ?: Logger.error("Failed to get parent key ${node.parentKey}, using rootValue").let { rootValue })

    private val values: Map<K, Lazy<V>> = nodes.map { node ->
        node.key to when {
            node.parentKey == rootKey -> flazy { node.computation(rootValue, context) }
            else -> flazy { compute(node) }
        }
    }.toMap()

    fun compute(key: K): V? = when {
        key == rootKey -> rootValue
        else -> values[key]?.value
    }

    fun updated(rootValue: V, context: C) =
        ComputationTree(rootKey, rootValue, context, nodes)

    class Node<K, V: Any, C>(
        val key: K,
        val parentKey: K,
        val computation: (V, C) -> V
    )

}
