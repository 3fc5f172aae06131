/*
 * Abstract base that keeps the data directory and symbol handler, and opens CallsStorage from that
 * same directory when constructed.
 */
package com.gardedor.fdbc;

import com.gardedor.fdbc.storage.CallsStorage;

public abstract class MethodsHandler
{
    protected final String dataPath;
    protected final SymbolsQueryHandler symbolsQueryHandler;
    protected final CallsStorage cstorage;

    public MethodsHandler(String directoryPath, SymbolsQueryHandler sqh)
    {
        this.dataPath = directoryPath;
        this.symbolsQueryHandler = sqh;
        this.cstorage = CallsStorage.initiateStorage(directoryPath);
    }
}
