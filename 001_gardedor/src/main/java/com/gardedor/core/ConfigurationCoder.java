package com.gardedor.core;

import com.gardedor.common.ProfileCoder;
import com.gardedor.core.protocol.rules.Rule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

/**
 * Configuration update data: the layout of {@link ProfileCoder}, over the configuration's rules. A rule goes from
 * one rules model to the other through its encoded form, which both share.
 */
public abstract class ConfigurationCoder {

    public static final int OBJECTNAME_LENGTH = ProfileCoder.OBJECTNAME_LENGTH;

    protected abstract void onHeader(UUID uuid, long flags, final long threshold, long jmxPeriod, long instrHash, long jmxHash);

    protected abstract void onRule(Rule rule);

    protected abstract void onObjectName(ObjectName objectName);

    protected void onRuleDecodingError(Throwable tx) {
    }

    protected abstract List<Rule> getInstrumentationRules();

    protected abstract Set<ObjectName> getObjectNames();

    private final Coder coder = new Coder();

    protected final void decode(final ByteBuffer bb) throws Exception {
        coder.decodeData(bb);
    }

    protected final ByteBuffer encode(UUID uuid, long flags, long threshold, long jmxPeriod) {
        return coder.encodeData(uuid, flags, threshold, jmxPeriod);
    }

    private final class Coder extends ProfileCoder {

        @Override
        protected void onHeader(UUID uuid, long flags, long threshold, long jmxPeriod, long instrHash, long jmxHash) {
            ConfigurationCoder.this.onHeader(uuid, flags, threshold, jmxPeriod, instrHash, jmxHash);
        }

        @Override
        protected void onRule(com.gardedor.common.rules.Rule rule) {
            ConfigurationCoder.this.onRule(Rule.decode(rule.encode()));
        }

        @Override
        protected void onObjectName(ObjectName objectName) {
            ConfigurationCoder.this.onObjectName(objectName);
        }

        @Override
        protected void onRuleDecodingError(Throwable tx) {
            ConfigurationCoder.this.onRuleDecodingError(tx);
        }

        @Override
        protected List<com.gardedor.common.rules.Rule> getInstrumentationRules() {
            final List<Rule> rules = ConfigurationCoder.this.getInstrumentationRules();
            final List<com.gardedor.common.rules.Rule> profileRules = new ArrayList<>(rules.size());
            for (Rule r : rules) {
                profileRules.add(com.gardedor.common.rules.Rule.decode(r.encode()));
            }
            return profileRules;
        }

        @Override
        protected Set<ObjectName> getObjectNames() {
            return ConfigurationCoder.this.getObjectNames();
        }

        private void decodeData(ByteBuffer bb) throws Exception {
            decode(bb);
        }

        private ByteBuffer encodeData(UUID uuid, long flags, long threshold, long jmxPeriod) {
            return encode(uuid, flags, threshold, jmxPeriod);
        }
    }
}
