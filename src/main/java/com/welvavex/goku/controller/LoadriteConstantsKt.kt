package com.welvavex.goku.controller

// todo refactor the observers to the new class-based Observers

// todo refactor queries and commands out of this project
