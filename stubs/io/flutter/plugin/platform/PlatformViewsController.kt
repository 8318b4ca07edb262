// Stand-in for the Flutter embedding's platform view host (the host program, not served here):
// the registry of factories, and creating / disposing a view by type as Dart's widget tree would,
// with the view attached to the Flutter view of the activity.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup

class PlatformViewsController(private val context: Context, private val flutterView: ViewGroup) {
    class PlatformViewRegistry {
        val factories = LinkedHashMap<String, PlatformViewFactory>()

        fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    val registry = PlatformViewRegistry()
    val views = LinkedHashMap<Int, PlatformView>()
    private var nextId = 0

    fun createView(viewType: String, args: Any?): Int {
        val factory = registry.factories[viewType] ?: throw IllegalArgumentException("No factory for $viewType")
        val id = nextId++
        val view = factory.create(context, id, args)
        views[id] = view
        view.getView()?.let { flutterView.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        return id
    }

    fun disposeView(id: Int) {
        val view = views.remove(id) ?: throw IllegalArgumentException("No view $id")
        view.getView()?.let { flutterView.removeView(it) }
        view.dispose()
    }
}
