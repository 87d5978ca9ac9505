/*
 * Container for offline user data: a list of users and a list of downloadable map nodes. Each User
 * carries a name, password, real name, id and a list of strings in VisibleNodes. Each Node carries
 * an id, description, map address, type, version, size and layer type, plus download progress,
 * download state, a selection flag, an order, a tile-package flag, a need flag and a reason. Node
 * sorts ascending by order, the reverse of OffLineConfigNode's ordering.
 */
package com.example.arcgis.bean;

import java.util.List;

public class OffLineUserData
{
    public List<User> users;
    /**
     * Has no getter or setter, so callers read and write the public field directly.
     */
    public List<Node> nodes;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    /**
     * Static, so it can be created without an enclosing OffLineUserData instance.
     */
    public static class User
    {
        public String userName;
        public String userPass;
        public String realName;
        public String userId;
        public List<String> VisibleNodes;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserPass() {
            return userPass;
        }

        public void setUserPass(String userPass) {
            this.userPass = userPass;
        }

        public String getRealName() {
            return realName;
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * Returns the stored list itself, so changes a caller makes to it change this user's
         * state.
         */
        public List<String> getVisibleNodes() {
            return VisibleNodes;
        }

        public void setVisibleNodes(List<String> visibleNodes) {
            VisibleNodes = visibleNodes;
        }
    }
    /**
     * Also static; its public fields and its accessors reach the same values.
     */
    public static class Node implements Comparable<Node>
    {
        public String NODEID;
        public String explain;
        public String OfflineMapsUrl;
        public String type;
        public Integer Version;
        public String FileSize;
        public String LayerType;
        public double downPercent;// 下载的百分比
        public int downloadState;// 下载状态
        public boolean bChecked;// 是否选择下载

        public Integer order;
        public Boolean istpk;
        /**
         * Unlike its siblings it is private, so it can be reached only through getIsneed and
         * setIsneed.
         */
        private Boolean isneed;// 是否需要下载true 需要 false不需要
        public String reason;// 不需要的原因

        public String getNODEID() {
            return NODEID;
        }

        public void setNODEID(String NODEID) {
            this.NODEID = NODEID;
        }

        public String getExplain() {
            return explain;
        }

        public void setExplain(String explain) {
            this.explain = explain;
        }

        public String getOfflineMapsUrl() {
            return OfflineMapsUrl;
        }

        public void setOfflineMapsUrl(String offlineMapsUrl) {
            OfflineMapsUrl = offlineMapsUrl;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Integer getVersion() {
            return Version;
        }

        public void setVersion(Integer version) {
            Version = version;
        }

        public String getFileSize() {
            return FileSize;
        }

        public void setFileSize(String fileSize) {
            FileSize = fileSize;
        }

        public String getLayerType() {
            return LayerType;
        }

        public void setLayerType(String layerType) {
            LayerType = layerType;
        }

        public boolean isbChecked() {
            return bChecked;
        }

        public void setbChecked(boolean bChecked) {
            this.bChecked = bChecked;
        }

        public double getDownPercent() {
            return downPercent;
        }

        public void setDownPercent(double downPercent) {
            this.downPercent = downPercent;
        }

        public int getDownloadState() {
            return downloadState;
        }

        public void setDownloadState(int downloadState) {
            this.downloadState = downloadState;
        }

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }

        public Boolean getIstpk() {
            return istpk;
        }

        public void setIstpk(Boolean istpk) {
            this.istpk = istpk;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Boolean getIsneed() {
            return isneed;
        }

        public void setIsneed(Boolean isneed) {
            this.isneed = isneed;
        }

        @Override
        public int compareTo(Node cgNode) {
            // Delegates to Integer.compareTo, so order 2 sorts before 5; it throws
            // NullPointerException if either order is null.
            return order.compareTo(cgNode.getOrder());
        }
    }
}
