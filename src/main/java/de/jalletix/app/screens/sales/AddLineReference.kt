package de.jalletix.app.screens.sales
