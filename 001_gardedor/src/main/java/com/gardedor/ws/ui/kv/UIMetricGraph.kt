package com.gardedor.ws.ui.kv

import com.gardedor.api.AgentId
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.misc.createHsbAttributeValue
import com.gardedor.ws.misc.createRGBAttributeValue
import com.gardedor.ws.ui.preferences.formatTime

import java.util.Date

import javafx.scene.chart.AreaChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.paint.Color
import javafx.util.StringConverter

fun kvChart(fullKey: String): AreaChart<Number, Number> {
  val chart = AreaChart<Number, Number>(NumberAxis().apply {
    this.isForceZeroInRange = false
    this.label = "Time"
    this.tickLabelFormatter = object : StringConverter<Number>() {
      override fun toString(o: Number): String {
        return formatTime.format(Date(o.toLong()))
      }

      override fun fromString(string: String): Number? {
        return null
      }
    }
  }, NumberAxis().apply { this.isForceZeroInRange = false }).apply {
    isLegendVisible = false
    animated = false
    createSymbols = false
    title = fullKey.replace(Regex("\\u001F"), "/")
    style = "-fx-background-radius: 10px"
  }
  return chart
}

fun redrawKV(
  chart: AreaChart<Number, Number>,
  data: Map<Long, UIMetricGraph.MetricRecord>,
  globalTimeFrom: Long,
  globalTimeTo: Long,
  isAbsolute: Boolean
) {
  chart.data.clear()
  val chartSeries = ArrayList<XYChart.Series<Number, Number>>()
  data.values.filter { it.displayed.get() }.forEach {
    val mainSerie = XYChart.Series<Number, Number>()
    mainSerie.name = it.agentId.identifier
    val dataList = calculatePoints(
        it.data,
        !isAbsolute,
        globalTimeFrom,
        globalTimeTo)
    if (dataList.isNotEmpty()) {
      mainSerie.data.addAll(dataList)
      chartSeries.add(mainSerie)
    }
  }

  chart.data.addAll(chartSeries)
}

private fun calculatePoints(
  input: List<Invocation>,
  relative: Boolean,
  globalTimeFrom: Long,
  globalTimeTo: Long
): List<XYChart.Data<Number, Number>> {
  var previous: Invocation? = null
  val dataList = ArrayList<XYChart.Data<Number, Number>>()
  for (it in input.indices.filter {
    input[it].timestamp in globalTimeFrom .. globalTimeTo
  }
  ) {
    val value: Long = if (relative) {
      if (previous == null) {
        previous = input[it]
        0L
      } else {
        input[it].value - previous.value
      }
    } else {
      input[it].value
    }
    val data = XYChart.Data<Number, Number>()
    data.xValue = input[it].timestamp
    data.yValue = value
    dataList.add(data)
    previous = input[it]
  }
  return dataList
}

fun updateColors(chart: AreaChart<Number, Number>, colorMap: Map<AgentId, Color>) {
  chart.data.forEachIndexed { index, serie ->
    val nodes = chart.lookupAll(".series$index")
    val color = colorMap.keys
        .firstOrNull { it.identifier == serie.name }
        ?.let { colorMap[it] ?: Color.AQUA } ?: Color.AQUA

    val sc = color.createHsbAttributeValue()

    nodes.forEach {
      it.style =
          "-fx-stroke: $sc;" +
              "-fx-background-color: $sc, $sc;" +
              "-fx-stroke-width: 2px;"
    }

    chart.lookup(".default-color$index.chart-series-area-fill")?.let {
      val nc = Color(color.red, color.green, color.blue, 1.0)
      it.style = "-fx-fill: ${nc.createRGBAttributeValue()}; -fx-blend-mode:multiply;"
    }
  }
}
