/*
 * Pages through data fetched for several agent queries, each with a time range, by calling the
 * supplied dbQuery. Each new page resumes every unfinished agent query just past the range its
 * data reached on the previous page, and an empty result marks that agent's query complete. Pages
 * hold data only through soft references, keyed by agent and covered range, so revisiting a page
 * re-queries just the entries the garbage collector dropped. currentPageIndex changes only when a
 * query callback runs, and nextPage and prevPage step from it.
 */
package com.gardedor.ws.model

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import java.lang.ref.SoftReference

class PagingResult<T>(
    private val globalQuery: List<AgentQuery>,
    private val getTimeRange: (T)->TimeRange,
    private val isEmpty: (T)->Boolean,
    private val dbQuery: (List<AgentQuery>, (ResponseResult, Map<Long, T>) -> Unit)->Unit
)
{
    data class Page<T>(
        val results: MutableMap<AgentQuery, SoftReference<T>> = mutableMapOf()
    )

    private val pages = mutableListOf<Page<T>>()
    /**
     * -1 means no page is loaded yet, so the first nextPage call asks for page 0.
     */
    private var currentPageIndex = -1

    private fun isCompleted() = globalQuery.all { it.isComplete }

    // Returns the elements of the set in random order.
    private fun <S> randomizeSet(s: Set<S>): Set<S>
    {
        if (1 == s.size) return s

        val l = s.toMutableList()
        // A mutable set keeps insertion order, so the random picking order is the order callers
        // iterate.
        val ns = mutableSetOf<S>()

        while (l.isNotEmpty())
        {
            val e = l.random()
            l.remove(e)
            ns.add(e)
        }

        return ns
    }

    fun getPage(nr: Int, onPageReady: (List<T>)->Unit)
    {
        // Already reached bottom of data!
        if (nr == pages.size && isCompleted())
        {
            // Asking past the last page once every agent query is complete yields an empty list;
            // requests outside 0 to pages.size return without ever calling onPageReady.
            onPageReady(listOf())
            return
        }

        // Invalid page requested!
        if (nr < 0 || nr > pages.size) return

        fun notifyCaller()
        {
            val results = mutableListOf<T>()

            // Reads the page at currentPageIndex, which must be set before this runs; entries
            // collected since loading are skipped.
            for (sr in pages[currentPageIndex].results.values)
            {
                sr.get()?.let {
                    results.add(it)
                }
            }

            onPageReady(results)
        }

        if (nr == pages.size)
        {
            val previousPage = pages.getOrNull(nr - 1)

            // Continue each unfinished agent query right after the end of the previous page
            val query = globalQuery
                .filter { !it.isComplete }
                .map { dynamicQuery ->
                    val actualAgentQuery = previousPage?.results?.keys?.firstOrNull { it.aid == dynamicQuery.aid } ?: dynamicQuery

                    if (actualAgentQuery === dynamicQuery)
                    {
                        dynamicQuery
                    }
                    else
                    {
                        // Example: if the previous page's data for agent 7 covered 100 to 250 and
                        // its global range is 100 to 500, this asks for 251 to 500.
                        AgentQuery(
                            actualAgentQuery.aid,
                            TimeRange(actualAgentQuery.timeRange.to + 1, dynamicQuery.timeRange.to)
                        )
                    }
                }

            dbQuery(query) { status, result ->

                val newPage = Page<T>()

                result.forEach { (aid, data) ->
                    if (isEmpty(data)) // Reached local end!
                    {
                        // Sets the flag on the shared global query, so later filters and
                        // isCompleted skip this agent.
                        this.globalQuery.firstOrNull{ it.aid == aid }?.isComplete = true
                    }
                    else
                    {
                        // The key records the range this data actually covered, which the next
                        // page and any reload use.
                        newPage.results[AgentQuery(aid, getTimeRange(data))] = SoftReference(data)
                    }
                }

                pages.add(newPage)
                currentPageIndex = nr
                notifyCaller()
            }

            return
        }


        // Existing page: reload the results that were garbage collected
        val page = pages[nr]

        val values = page.results.mapValues { it.value.get() }
        val missingValues = values.filter { it.value == null }
        if (missingValues.isEmpty())
        {
            // The cast holds because no null value remains here.
            onPageReady(values.values.toList() as List<T>)
            currentPageIndex = nr
            return
        }

        // Only collected entries are re-queried, each with the exact range it held before.
        val query = randomizeSet(missingValues.keys).toList()

        dbQuery(query) { status, result ->
            result.forEach { (aid, data) ->
                page.results.keys.firstOrNull{ it.aid == aid }?.let { ll ->
                    page.results[ll] = SoftReference(data)
                }
            }

            currentPageIndex = nr
            notifyCaller()
        }
    }

    fun nextPage(onPageReady: (List<T>)->Unit)
    {
        getPage(currentPageIndex + 1, onPageReady)
    }

    fun prevPage(onPageReady: (List<T>)->Unit)
    {
        getPage(currentPageIndex - 1, onPageReady)
    }

    fun clear()
    {
        for (p in pages)
        {
            for (d in p.results.values)
            {
                d.clear()
            }

            p.results.clear()
        }

        pages.clear()
    }
}
