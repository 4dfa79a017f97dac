/*
 * Models an entitlement payload as two sections, a marketplace section and an "everywhere"
 * section, each holding sub-objects whose content is kept as an untyped raw value. Gson field-name
 * mapping is set through @SerializedName on the marketplace fields whose JSON keys are hyphenated.
 * All nested classes are non-static inner classes, so each needs an enclosing instance. The
 * create* methods on the parent supply that instance, install a new empty child in the field, and
 * return it so the caller can fill its raw value.
 */
package com.dratetro.fncservice.common.websocket;

import com.google.gson.annotations.SerializedName;

public class RawEntitlements {
    /**
     * Null until set or created; createMarketplace overwrites any existing value.
     */
    private Marketplace marketplace;
    /**
     * Null until set or created; createEverywhere overwrites any existing value.
     */
    private Everywhere everywhere;

    public Marketplace getMarketplace () { return this.marketplace; }
    public void setMarketplace(Marketplace marketplace) { this.marketplace = marketplace; }
    public Everywhere getEverywhere () { return this.everywhere; }
    public void setEverywhere(Everywhere everywhere) { this.everywhere = everywhere; }

    /**
     * Replaces the current marketplace with a new empty one bound to this instance and discards
     * the previous object; call the child's create* methods on the result next.
     */
    public Marketplace createMarketplace () {
        this.marketplace = new Marketplace();
        return this.marketplace;
    }

    public Everywhere createEverywhere () {
        this.everywhere = new Everywhere();
        return this.everywhere;
    }

    /**
     * Non-static, so outside this class an instance can only be made as outer.new Marketplace(),
     * which is what createMarketplace does.
     */
    public class Marketplace {
        private Subscriptions subscriptions;

        /**
         * Maps the hyphenated JSON key "bundled-plugins", which is not a legal Java identifier,
         * onto this field; the two annotations below do the same for their keys.
         */
        @SerializedName(value="bundled-plugins")
        private BundledPlugins bundledPlugins;

        @SerializedName(value="order-items")
        private OrderItems orderItems;

        @SerializedName(value="resold-entitlements")
        private ResoldEntitlements resoldEntitlements;

        public Subscriptions getSubscriptions () { return this.subscriptions; }
        public BundledPlugins getBundledPlugins () { return this.bundledPlugins; }
        public void setBundledPlugins(BundledPlugins bundledPlugins) { this.bundledPlugins = bundledPlugins; }
        public void setSubscriptions(Subscriptions subscriptions) { this.subscriptions = subscriptions; }
        public OrderItems getOrderItems () { return this.orderItems; }
        public void setOrderItems(OrderItems orderItems) { this.orderItems = orderItems; }
        public ResoldEntitlements getResoldEntitlements () { return this.resoldEntitlements; }
        public void setResoldEntitlements(ResoldEntitlements resoldEntitlements) { this.resoldEntitlements = resoldEntitlements; }

        /**
         * Each create* method here overwrites the field it fills, so calling one twice drops
         * whatever raw value was stored by the first call.
         */
        public Subscriptions createSubscriptions () {
            this.subscriptions = new Subscriptions();
            return this.subscriptions;
        }

        public OrderItems createOrderItems () {
            this.orderItems = new OrderItems();
            return this.orderItems;
        }

        public ResoldEntitlements createResoldEntitlements () {
            this.resoldEntitlements = new ResoldEntitlements();
            return this.resoldEntitlements;
        }

        public BundledPlugins createBundledPlugins () {
            this.bundledPlugins = new BundledPlugins();
            return this.bundledPlugins;
        }

        public class BundledPlugins {
            /**
             * Typed as Object, so any value can be stored here and callers must cast or inspect it
             * before use.
             */
            private Object raw;

            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }

        public class Subscriptions {
            private Object raw;

            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }

        public class OrderItems {
            private Object raw;

            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }

        public class ResoldEntitlements {
            private Object raw;

            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }
    }

    /**
     * Non-static like Marketplace, so createEverywhere on the parent is the way to build one bound
     * to it.
     */
    public class Everywhere {
        /**
         * The only typed leaf in this file; it is a plain String rather than a wrapper with a raw
         * value.
         */
        private String endpoints;
        private Entitlements entitlements;
        private Allocations allocations;

        public String getEndpoints () { return this.endpoints; }
        public void setEndpoints(String endpoints) { this.endpoints = endpoints; }
        public Entitlements getEntitlements () { return this.entitlements; }
        public void setEntitlements(Entitlements entitlements) { this.entitlements = entitlements; }

        /**
         * Overwrites any existing entitlements object with a new empty one and returns it.
         */
        public Entitlements createEntitlements () {
            this.entitlements = new Entitlements();
            return this.entitlements;
        }

        public Allocations getAllocations () { return this.allocations; }
        public void setAllocations(Allocations allocations) { this.allocations = allocations; }

        public Allocations createAllocations () {
            this.allocations = new Allocations();
            return this.allocations;
        }

        public class Entitlements {
            /**
             * Untyped holder, same pattern as the marketplace leaves.
             */
            private Object raw;
            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }

        public class Allocations {
            private Object raw;

            public Object getRaw() {
                return this.raw;
            }

            public void setRaw(Object value) {
                this.raw = value;
            }
        }
    }
}
