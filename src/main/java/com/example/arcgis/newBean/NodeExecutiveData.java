/*
 * Holds the node-list reply: a State code and a list of node records in which every attribute
 * arrives as a string, including sort orders, levels and flags such as show.
 */
package com.example.arcgis.newBean;

import java.util.List;

/**
 * 节点列表的实体类
 */
public class NodeExecutiveData {
    public int State;
    public List<Data> Data;

    public static class Data{
        public String NodeConfigId;
        public String NodeList;
        public String id;
        public String NodeFID;
        public String NodeName;
        public String url;
        public String layertype;
        public String head;
        public String show;
        public String ReturnAttribute;
        public String explain;
        /**
         * order, NodeSort, NodeLogicSort and NodeLevel are strings, so comparing them directly
         * puts "10" before "9"; parse them before any numeric ordering.
         */
        public String order;
        public String propertyNodeId;
        public String NodeOnlyId;
        public String NodeSort;
        public String NodeLogicSort;
        public String NodeLevel;
        public String legendImage;
        public String alphas;
        public String NodeExplain;
        public String key;
        public String NodeType;

    }
}
